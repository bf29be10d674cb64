// Stand-in for the country picker dialog (com.github.mukeshsolanki:country-picker-android, served
// only by JitPack): lists the countries with their dial codes and reports the one picked. This
// list has no flag images, so the listener gets 0 as the flag drawable.
package com.mukesh.countrypicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

public class CountryPicker extends DialogFragment {

    private static final String TITLE = "dialogTitle";

    private List<Country> countries = Country.getAllCountries();
    private CountryPickerListener listener;

    public static CountryPicker newInstance(String dialogTitle) {
        CountryPicker picker = new CountryPicker();
        Bundle arguments = new Bundle();
        arguments.putString(TITLE, dialogTitle);
        picker.setArguments(arguments);
        return picker;
    }

    public void setCountriesList(List<Country> countries) {
        this.countries = new ArrayList<>(countries);
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] rows = new String[countries.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = countries.get(i).getName() + " (" + countries.get(i).getDialCode() + ")";
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(requireArguments().getString(TITLE))
                .setItems(rows, (dialog, which) -> {
                    Country country = countries.get(which);
                    if (listener != null) {
                        listener.onSelectCountry(country.getName(), country.getCode(), country.getDialCode(), 0);
                    }
                })
                .create();
    }
}
