/*
 * Lets a host show the selected count out of the total in a tab's text.
 */
package mobi.rennovik.installer;

public interface CallBacks {
	public void showAppsStatusInTabText(int selectedCount, int totalCount);
}
