/*
 * Declares one method, fillBackground, with no arguments and no result.
 */
package ru.melsatix.android.view.content.ads;

public interface Selectable {

	public void fillBackground();

}
