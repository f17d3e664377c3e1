/*
 * Exercises CommonUtil through small beans: Vo and Po share name, age and tags, Vo adds a nested
 * Dept, and Filter has only fields set directly. Each test builds inputs, calls one CommonUtil
 * method and checks which fields were or were not touched, so the assertions pin down copying
 * rules, blank handling and nested property paths.
 */
package welraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class CommonUtilTest {
	public static class Dept {
		private String name;
		private String code;
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public String getCode() { return code; }
		public void setCode(String code) { this.code = code; }
	}

	public static class Vo {
		private String name;
		private Integer age;
		private Set<String> tags;
		private Dept dept;
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public Integer getAge() { return age; }
		public void setAge(Integer age) { this.age = age; }
		public Set<String> getTags() { return tags; }
		public void setTags(Set<String> tags) { this.tags = tags; }
		public Dept getDept() { return dept; }
		public void setDept(Dept dept) { this.dept = dept; }
	}

	public static class Po {
		private String name;
		private Integer age;
		private Set<String> tags;
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public Integer getAge() { return age; }
		public void setAge(Integer age) { this.age = age; }
		public Set<String> getTags() { return tags; }
		public void setTags(Set<String> tags) { this.tags = tags; }
	}

	public static class Filter {
		private static final long serialVersionUID = 1L;
		private String name;
		private Integer pageIndex;
		private Integer pageSize;
		public String getName() { return name; }
	}

	/**
	 * Typed with Vo as source and Po as target, matching the transform calls below.
	 */
	private final CommonUtil<Vo, Po> util = new CommonUtil<Vo, Po>();

	private static Vo vo(String name, Integer age) {
		Vo vo = new Vo();
		vo.setName(name);
		vo.setAge(age);
		// Every helper Vo carries a one-element tags set, so the tests can see whether Set fields
		// are skipped or cleared.
		vo.setTags(Collections.singleton("t"));
		return vo;
	}

	@Test
	public void getTransformPoCopiesSameNamedValuesButNoSet() throws Exception {
		Po po = util.getTransformPo(vo("ann", 30), Po.class.getName());
		assertEquals("ann", po.getName());
		assertEquals(Integer.valueOf(30), po.getAge());
		// Tags was set on the source yet stays null, so Set-valued fields are not copied.
		assertNull(po.getTags());
	}

	@Test
	public void updateTransformPoCopiesBlankOnlyWithContainsEmpty() throws Exception {
		Po po = new Po();
		po.setName("old");
		po.setAge(5);
		// With false a name of two spaces leaves "old"; with true it overwrites, yet a null age
		// still keeps 5.
		util.updateTransformPo(vo("  ", null), po, false);
		assertEquals("old", po.getName());
		util.updateTransformPo(vo("  ", null), po, true);
		assertEquals("  ", po.getName());
		assertEquals(Integer.valueOf(5), po.getAge());
		assertNull(po.getTags());
	}

	@Test
	public void lazyLoadingSetNullClearsOnlySets() throws Exception {
		Vo vo = util.lazyLoadingSetNull(vo("ann", 30));
		assertNull(vo.getTags());
		assertEquals("ann", vo.getName());
	}

	@Test
	public void decideWhereAddsPrefixOnlyForANonEmptyFilterField() throws Exception {
		Filter filter = new Filter();
		// Page fields alone, then a whitespace-only name, leave the SQL unchanged; only a
		// non-blank name appends " where 1=1".
		filter.pageIndex = 1;
		filter.pageSize = 10;
		assertEquals("select count(*) from t", util.decideWhere("select count(*) from t", filter));
		filter.name = " ";
		assertEquals("select count(*) from t", util.decideWhere("select count(*) from t", filter));
		filter.name = "ann";
		assertEquals("select count(*) from t where 1=1", util.decideWhere("select count(*) from t", filter));
	}

	@Test
	public void paramMap2VoSetsTypedAndNestedFields() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("name", "ann");
		params.put("age", "30");
		params.put("dept.name", "sales");
		params.put("dept.code", "d1");
		// Dotted keys fill the nested Dept, "30" is converted to Integer, and the key with no
		// matching field is ignored without error.
		params.put("unknown", "x");
		Vo vo = util.paramMap2Vo(new Vo(), params);
		assertEquals("ann", vo.getName());
		assertEquals(Integer.valueOf(30), vo.getAge());
		assertEquals("sales", vo.getDept().getName());
		assertEquals("d1", vo.getDept().getCode());
	}

	@Test
	public void currentTimeIsFormatted() {
		// Checks only the digit layout of a date and time separated by a space, not the actual
		// clock value.
		assertTrue(util.getCurrentTime().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
	}
}
