/*
 * Checks that BeanUtils.setProperty turns a string into the type of the setter's parameter (int,
 * boolean, BigDecimal) and that getProperty reads through getX and isX getters. A name with no
 * matching accessor throws NoSuchMethodException from either call.
 */
package oracle.retail.xcenter.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class BeanUtilsTest {

	/**
	 * Public and static, with getter and setter pairs that BeanUtils finds by property name.
	 */
	public static class Bean {
		private int _count;
		private boolean _enabled;
		private BigDecimal _amount;

		public int getCount() { return _count; }
		public void setCount(int argCount) { _count = argCount; }
		public boolean isEnabled() { return _enabled; }
		public void setEnabled(boolean argEnabled) { _enabled = argEnabled; }
		public BigDecimal getAmount() { return _amount; }
		public void setAmount(BigDecimal argAmount) { _amount = argAmount; }
	}

	@Test
	void convertsStringsToPropertyTypes() throws Exception {
		Bean bean = new Bean();
		BeanUtils.setProperty(bean, "count", "12");
		BeanUtils.setProperty(bean, "enabled", "true");
		BeanUtils.setProperty(bean, "amount", "1.50");
		// getProperty returns a boxed value, so it is compared with the autoboxed 12 and true.
		assertEquals(12, BeanUtils.getProperty(bean, "count"));
		assertEquals(true, BeanUtils.getProperty(bean, "enabled"));
		// BigDecimal.equals also compares scale, so this shows the string "1.50" was kept with two
		// decimals.
		assertEquals(new BigDecimal("1.50"), bean.getAmount());
	}

	@Test
	void unknownPropertyThrows() {
		assertThrows(NoSuchMethodException.class, () -> BeanUtils.setProperty(new Bean(), "missing", "x"));
		assertThrows(NoSuchMethodException.class, () -> BeanUtils.getProperty(new Bean(), "missing"));
	}
}
