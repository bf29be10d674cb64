// Stand-in for the country picker's listener (com.github.mukeshsolanki:country-picker-android,
// served only by JitPack).
package com.mukesh.countrypicker;

public interface CountryPickerListener {
    void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID);
}
