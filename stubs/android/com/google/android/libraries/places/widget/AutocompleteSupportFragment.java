// Stand-in for Google Places SDK's AutocompleteSupportFragment (com.google.android.libraries.places:places).
// A search row (search button, text, clear button) under the ids places_autocomplete_search_button,
// places_autocomplete_search_input and places_autocomplete_clear_button of the app's own R class.
// It asks no server for suggestions: a test picks the place with selectPlace(Place).
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.util.List;

public class AutocompleteSupportFragment extends Fragment {
    private EditText input;
    private ImageButton clearButton;
    private PlaceSelectionListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout row = new LinearLayout(context);
        ImageButton searchButton = new ImageButton(context);
        // The ids are looked up by name in the app's own resources, where the real widget uses its
        // library's ids. A name the app does not define gives id 0.
        searchButton.setId(id(context, "places_autocomplete_search_button"));
        searchButton.setImageResource(android.R.drawable.ic_menu_search);
        input = new EditText(context);
        input.setId(id(context, "places_autocomplete_search_input"));
        input.setSingleLine();
        input.setBackground(null); // the widget's field has no underline
        clearButton = new ImageButton(context);
        clearButton.setId(id(context, "places_autocomplete_clear_button"));
        clearButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setText("");
            }
        });
        row.addView(searchButton);
        row.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(clearButton);
        return row;
    }

    private static int id(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    /**
     * Ignored here, as are the country and the bias below. The real widget uses them to shape its
     * suggestions and the fields of the Place it returns.
     */
    public void setPlaceFields(List<Place.Field> placeFields) {
    }

    public void setCountry(String country) {
    }

    public void setLocationBias(RectangularBounds locationBias) {
    }

    public void setHint(CharSequence hint) {
        input.setHint(hint);
    }

    /** Shows the text; the clear button shows while there is some. */
    public void setText(CharSequence text) {
        input.setText(text);
        clearButton.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    /** Stand-in only (tests): the user picks this place from the suggestions. */
    public void selectPlace(Place place) {
        setText(place.getName());
        listener.onPlaceSelected(place);
    }
}
