/*
 * The gifts that can be sent during a call. Each gift name is also the whereUseCode the server
 * charges for it, and its price comes from the server's token/heart table (DataCash
 * CASH_KEY_TOKEN_HEART_INFO, values "heart,token"). Only gifts the server prices are offered.
 */
package com.zendaza.argo.Others;

import com.zendaza.argo.Model.FilterItemElement;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.DataCash;

import java.util.ArrayList;
import java.util.Map;

public class GiftContentData {

    public enum GiftContentAnim {
        G001(R.drawable.gift_g001),
        G002(R.drawable.gift_g002),
        G003(R.drawable.gift_g003),
        G004(R.drawable.gift_g004);

        private final int drawableId;

        GiftContentAnim(int drawableId) {
            this.drawableId = drawableId;
        }

        public int getDrawableId() {
            return drawableId;
        }

        /**
         * The still image whose size gives the animation's aspect ratio; the same picture here.
         */
        public int getSizerId() {
            return drawableId;
        }
    }

    /**
     * One element per priced gift, in enum order: item id = gift name, title = token price.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<FilterItemElement> getGiftList() {
        ArrayList<FilterItemElement> list = new ArrayList<>();
        Map<String, String> heartInfo = (Map<String, String>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_TOKEN_HEART_INFO);
        if (heartInfo == null) {
            return list;
        }
        for (GiftContentAnim gift : GiftContentAnim.values()) {
            String value = heartInfo.get(gift.name());
            if (value != null) {
                list.add(new FilterItemElement(gift.name(), value.substring(value.indexOf(',') + 1)));
            }
        }
        return list;
    }
}
