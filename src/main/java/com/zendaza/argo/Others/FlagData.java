/*
 * Country flags by ISO country code. Codes without a flag of their own get the ETC flag.
 */
package com.zendaza.argo.Others;

import com.zendaza.argo.R;

public class FlagData {

    public enum Country {
        KR(R.drawable.flag_kr), US(R.drawable.flag_us), JP(R.drawable.flag_jp), CN(R.drawable.flag_cn),
        TW(R.drawable.flag_tw), HK(R.drawable.flag_hk), VN(R.drawable.flag_vn), TH(R.drawable.flag_th),
        PH(R.drawable.flag_ph), ID(R.drawable.flag_id), MY(R.drawable.flag_my), SG(R.drawable.flag_sg),
        IN(R.drawable.flag_in), RU(R.drawable.flag_ru), GB(R.drawable.flag_gb), DE(R.drawable.flag_de),
        FR(R.drawable.flag_fr), CA(R.drawable.flag_ca), AU(R.drawable.flag_au), BR(R.drawable.flag_br),
        ETC(R.drawable.flag_etc);

        /**
         * R.drawable id of the flag picture for this country.
         */
        private final int drawableId;

        Country(int drawableId) {
            this.drawableId = drawableId;
        }

        public int getDrawableId() {
            return drawableId;
        }
    }

    /**
     * Scans every constant and matches the exact, case-sensitive name, so "US" gives US, while
     * "us", null or an unlisted code gives ETC instead of the exception Enum.valueOf would throw.
     */
    public static Country valueOf(String countryCode) {
        for (Country country : Country.values()) {
            // name() is never null, so a null countryCode just compares false and never throws
            // here.
            if (country.name().equals(countryCode))
                return country;
        }
        return Country.ETC;
    }
}
