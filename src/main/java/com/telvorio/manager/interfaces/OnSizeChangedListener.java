/*
 * Callback interface that receives a new size as an int.
 */
package com.telvorio.manager.interfaces;

public interface OnSizeChangedListener {
	public void onSizeChanged(int size);
}
