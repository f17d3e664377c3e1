/*
 * Reads /test.properties and /other.properties from the classpath through PropertyUtil, checking
 * whole-map reads, single keys, defaults, a missing file and two threads reading different files
 * at once.
 */
package welraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class PropertyUtilTest {
	@Test
	public void readsAllKeysOneKeyAndDefault() {
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("host", "127.0.0.1");
		expected.put("port", "8080");
		assertEquals(expected, PropertyUtil.getPropertyMap("/test.properties"));
		assertEquals("8080", PropertyUtil.getProperty("port", "/test.properties"));
		assertEquals("none", PropertyUtil.getProperty("user", "none", "/test.properties"));
		// A missing key without a default gives null, unlike the three-argument form.
		assertNull(PropertyUtil.getProperty("user", "/test.properties"));
	}

	@Test
	public void concurrentReadsOfTwoFilesKeepTheirOwnValues() throws Exception {
		// One flag per thread, held in an array so the anonymous thread can write it; join makes
		// its writes visible before the assert.
		final boolean[] wrong = new boolean[2];
		Thread other = new Thread() {
			public void run() {
				for (int i = 0; i < 2000; i++) {
					wrong[1] |= !"localhost".equals(PropertyUtil.getProperty("host", "none", "/other.properties"));
				}
			}
		};
		other.start();
		for (int i = 0; i < 2000; i++) {
			wrong[0] |= !"127.0.0.1".equals(PropertyUtil.getPropertyMap("/test.properties").get("host"));
		}
		other.join();
		assertFalse(wrong[0] || wrong[1]);
	}

	@Test
	public void missingFileGivesNull() {
		assertNull(PropertyUtil.getPropertyMap("/missing.properties"));
		assertNull(PropertyUtil.getProperty("host", "/missing.properties"));
	}
}
