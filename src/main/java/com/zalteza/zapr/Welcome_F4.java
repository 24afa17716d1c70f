package com.zalteza.zapr;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import in.zapr.zapreuropredictor.R;

import java.util.Locale;

/**
 * Fourth welcome page fragment: it inflates the fourth welcome layout and fills image4 through
 * Picasso with the Arabic or default drawable, chosen by the device's default language.
 */
public class Welcome_F4 extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.game_welcome4, null);
		Typeface face = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/FuturaStd-Book.otf");
		ImageView image1 = (ImageView)view.findViewById(R.id.image4);
		// The check compares only the language code, so any Arabic region variant also gets the
		// hs_ar drawable.
		if(!(Locale.getDefault().getLanguage().equals("ar")))
		{
			Picasso.with(getActivity()).load(R.drawable.hs3_3).into(image1);
		}
		else
		{
			Picasso.with(getActivity()).load(R.drawable.hs_ar_3_3).into(image1);
		}
		
		return view;
	}
	@Override
	public void onResume()
	{
		Log.v("onResume", "TRUE");
		super.onResume();
	}
}
