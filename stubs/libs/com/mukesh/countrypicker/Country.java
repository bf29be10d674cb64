// Stand-in for the country picker's Country (com.github.mukeshsolanki:country-picker-android,
// served only by JitPack): a modest built-in list of countries with ISO codes and dial codes.
// getAllCountries returns the shared objects, so a changed dial code stays changed.
package com.mukesh.countrypicker;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.List;

public class Country {

    private static final Country[] COUNTRIES = {
            new Country("AF", "Afghanistan", "+93"), new Country("AL", "Albania", "+355"),
            new Country("DZ", "Algeria", "+213"), new Country("AR", "Argentina", "+54"),
            new Country("AU", "Australia", "+61"), new Country("AT", "Austria", "+43"),
            new Country("BD", "Bangladesh", "+880"), new Country("BE", "Belgium", "+32"),
            new Country("BM", "Bermuda", "+1"), new Country("BR", "Brazil", "+55"),
            new Country("BG", "Bulgaria", "+359"), new Country("CA", "Canada", "+1"),
            new Country("CL", "Chile", "+56"), new Country("CN", "China", "+86"),
            new Country("CO", "Colombia", "+57"), new Country("HR", "Croatia", "+385"),
            new Country("CZ", "Czech Republic", "+420"), new Country("DK", "Denmark", "+45"),
            new Country("EG", "Egypt", "+20"), new Country("FI", "Finland", "+358"),
            new Country("FR", "France", "+33"), new Country("DE", "Germany", "+49"),
            new Country("GH", "Ghana", "+233"), new Country("GR", "Greece", "+30"),
            new Country("GY", "Guyana", "+592"), new Country("HK", "Hong Kong", "+852"),
            new Country("HU", "Hungary", "+36"), new Country("IN", "India", "+91"),
            new Country("ID", "Indonesia", "+62"), new Country("IE", "Ireland", "+353"),
            new Country("IL", "Israel", "+972"), new Country("IT", "Italy", "+39"),
            new Country("JM", "Jamaica", "+1"), new Country("JP", "Japan", "+81"),
            new Country("JO", "Jordan", "+962"), new Country("KE", "Kenya", "+254"),
            new Country("KW", "Kuwait", "+965"), new Country("MY", "Malaysia", "+60"),
            new Country("MX", "Mexico", "+52"), new Country("MA", "Morocco", "+212"),
            new Country("NP", "Nepal", "+977"), new Country("NL", "Netherlands", "+31"),
            new Country("NZ", "New Zealand", "+64"), new Country("NG", "Nigeria", "+234"),
            new Country("NO", "Norway", "+47"), new Country("OM", "Oman", "+968"),
            new Country("PK", "Pakistan", "+92"), new Country("PE", "Peru", "+51"),
            new Country("PH", "Philippines", "+63"), new Country("PL", "Poland", "+48"),
            new Country("PT", "Portugal", "+351"), new Country("QA", "Qatar", "+974"),
            new Country("RO", "Romania", "+40"), new Country("RU", "Russia", "+7"),
            new Country("SA", "Saudi Arabia", "+966"), new Country("SG", "Singapore", "+65"),
            new Country("ZA", "South Africa", "+27"), new Country("KR", "South Korea", "+82"),
            new Country("ES", "Spain", "+34"), new Country("LK", "Sri Lanka", "+94"),
            new Country("SE", "Sweden", "+46"), new Country("CH", "Switzerland", "+41"),
            new Country("TW", "Taiwan", "+886"), new Country("TH", "Thailand", "+66"),
            new Country("TT", "Trinidad and Tobago", "+1"), new Country("TR", "Turkey", "+90"),
            new Country("UA", "Ukraine", "+380"), new Country("AE", "United Arab Emirates", "+971"),
            new Country("GB", "United Kingdom", "+44"), new Country("US", "United States", "+1"),
            new Country("VN", "Vietnam", "+84"),
    };

    private final String code;
    private final String name;
    private String dialCode;

    private Country(String code, String name, String dialCode) {
        this.code = code;
        this.name = name;
        this.dialCode = dialCode;
    }

    public static List<Country> getAllCountries() {
        return Arrays.asList(COUNTRIES);
    }

    /** The country of the SIM card, or null without a SIM or for a country not in the list. */
    public static Country getCountryFromSIM(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null || telephony.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
            return null;
        }
        String iso = telephony.getSimCountryIso();
        for (Country country : COUNTRIES) {
            if (country.code.equalsIgnoreCase(iso)) {
                return country;
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDialCode() {
        return dialCode;
    }

    public void setDialCode(String dialCode) {
        this.dialCode = dialCode;
    }
}
