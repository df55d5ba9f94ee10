/*
 * Drives the Find apps tab from the running installer screen: typing in the keyword box, pressing
 * search, and bringing a picked result back to the Local tab. Tips and store results arrive
 * asynchronously, so each test polls with waitFor until they show up. The second test builds
 * SearchActivity from the captured search intent. It then feeds that activity's result back into
 * the installer by hand, as the framework would on return.
 */
package mobi.rennovik.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The Find apps tab: keyword tips, and a search of the local files and the store.
 */
public class FindAppsTest extends AppTest {

	@Test
	public void threeLettersBringTipsFromTheStore() throws Exception {
		start();
		AutoCompleteTextView input = controller.get().findViewById(R.id.auto_complete_text_view);
		// A two-letter text still has no adapter after 300 ms of idling; the four-letter text
		// below gets one.
		input.setText("no");
		Device.idle(300);
		assertEquals(null, input.getAdapter());

		input.setText("note");
		// Store tips come back asynchronously, so poll for up to five seconds instead of idling a
		// fixed time.
		waitFor(5000, () -> input.getAdapter() != null);
		assertEquals(2, input.getAdapter().getCount());
		assertEquals("Notes", input.getAdapter().getItem(0));
		assertEquals("Notepad Plus", input.getAdapter().getItem(1));
	}

	@Test
	public void searchListsLocalAndStoreAppsAndLocatesThePickedFile() throws Exception {
		putApk("chess", "chess.apk");
		putApk("notes", "notes.apk");
		putApk("weather", "weather.apk");
		InstallerActivity activity = start();
		AutoCompleteTextView input = activity.findViewById(R.id.auto_complete_text_view);

		// An empty keyword must not open the search screen at all.
		input.setText("");
		click(R.id.search);
		assertEquals(null, nextStarted(SearchActivity.class));

		input.setText("notes");
		click(R.id.search);
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// The typed keyword travels to SearchActivity as the "keyword" extra.
		assertEquals("notes", request.intent.getStringExtra("keyword"));

		ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class, request.intent).setup();
		ExpandableListView results = (ExpandableListView) shadowOf(search.get()).getContentView();
		SearchResultAdapter adapter = (SearchResultAdapter) results.getExpandableListAdapter();
		// Group 1 is the last to fill, so the wait is on it; group 0 already holds the matching
		// row by then.
		waitFor(5000, () -> !adapter.getChilds(1).isEmpty());
		assertEquals("Notes", ((ApkInfo) adapter.getChild(0, 0)).getAppName());
		assertEquals(1, adapter.getChildrenCount(0));
		assertEquals("com.example.notes", ((ApkInfo) adapter.getChild(1, 0)).getPackageName());
		assertEquals(1, adapter.getChildrenCount(1));

		// Flat positions count group headers too; with both groups expanded they run 0 header, 1
		// Notes row, 2 header, 3 store row, so position 3 is the store entry and opens its store
		// page.
		results.performItemClick(null, 3, 0);
		assertEquals(Uri.parse("http://market.android.com/details?id=com.example.notes"),
				nextStarted(Intent.ACTION_VIEW).getData());

		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
		// Position 1 is the Notes row of group 0; picking it finishes the search screen with the
		// locate result code.
		results.performItemClick(null, 1, 0);
		assertTrue(search.get().isFinishing());
		assertEquals(Constants.APP_LOCATE_RESULT_CODE, shadowOf(search.get()).getResultCode());
		// Deliver the search result to the installer by hand, with the same request intent it was
		// started with.
		shadowOf(activity).receiveResult(request.intent, shadowOf(search.get()).getResultCode(),
				shadowOf(search.get()).getResultIntent());
		Device.idle(0);
		// Locating switches back to tab 0 and selects Notes, the second row, which updates the tab
		// count and the install button.
		assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
		assertTrue(((ApkInfo) list().getAdapter().getItem(1)).isSelected());
		assertEquals(1, list().getSelectedItemPosition());
		assertEquals("Local (1/3)", tabText(0));
		assertEquals("Install(1)", installButtonText());
	}
}
