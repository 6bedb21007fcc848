/*
 * Declares what a progress display must accept: range bounds, step increments, a label and
 * visibility.
 */
package fr.bradevio.timsscr.ui;

public interface ProgressView {

	public void incrementValue(int i);
	public void setMaximum(int i);
	public void setMinimum(int i);
	public void setText(String s);
    public void setVisible(boolean b);
}
