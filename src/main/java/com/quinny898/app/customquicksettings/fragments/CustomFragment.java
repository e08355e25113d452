/*
 * Screen fragment holding a CustomPreferenceFragment child and a floating button: the button asks
 * that child to add a tile, and tile arrays given to refreshTiles or updateTiles go to the child's
 * setTiles. The child is looked up in onCreateView, so forwarding needs the view created first.
 * The host context must implement OnFragmentInteractionListener or attaching fails.
 */
package com.quinny898.app.customquicksettings.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quinny898.app.customquicksettings.R;

import org.json.JSONArray;

public class CustomFragment extends Fragment {
	private FloatingActionButton fab;
	public CustomPreferenceFragment preferenceFragment;

	private String mParam1;
	private String mParam2;
	private OnFragmentInteractionListener mListener;

	/**
	 * Same effect as updateTiles; both depend on preferenceFragment having been set in
	 * onCreateView.
	 */
	public void refreshTiles(JSONArray tiles) {
		updateTiles(tiles);
	}

	public void updateTiles(JSONArray tiles) {
		preferenceFragment.setTiles(tiles);
	}

	public interface OnFragmentInteractionListener {
	}

	// Inflates the layout and wires the button that adds a tile
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_custom,
				container, false);
		// The child is looked up by id in the child fragment manager rather than created here.
		preferenceFragment = (CustomPreferenceFragment) getChildFragmentManager()
				.findFragmentById(R.id.preference_fragment);
		fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				preferenceFragment.addTile();
			}
		});
		return rootView;
	}

	/**
	 * fab is null until onCreateView runs, so show and hide calls made earlier are ignored.
	 */
	public void showFab() {
		if (fab != null) {
			fab.show();
		}
	}

	public void hideFab() {
		if (fab != null) {
			fab.hide();
		}
	}

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);
		// A host without the listener makes attaching throw a RuntimeException naming the context.
		if (context instanceof OnFragmentInteractionListener) {
			mListener = (OnFragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are optional; without them both params stay null.
		if (getArguments() != null) {
			mParam1 = getArguments().getString("param1");
			mParam2 = getArguments().getString("param2");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the reference to the host stored in onAttach.
		mListener = null;
	}
}
