/*
 * Contract for sources that return their whole content as one list.
 */
package com.solletia.nscreen.mobile.image.util;

import java.util.List;

public interface AbstructProvider {

	List<?> getList();
}
