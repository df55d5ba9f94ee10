package mobi.rennovik.installer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * A tab page: page 0 shows the local APK list, page 1 the search view. Both views belong to
 * InstallerActivity, so a page that is made again takes them back from its old parent.
 */
public class ViewPageFragment extends Fragment {
	private static final String ARG_POSITION = "position";

	public static ViewPageFragment newInstance(int position) {
		ViewPageFragment fragment = new ViewPageFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_POSITION, position);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = getArguments().getInt(ARG_POSITION) == 0 ? InstallerActivity.localApkView.getView()
				: InstallerActivity.searchView.getView();
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		return view;
	}
}
