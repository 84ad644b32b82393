/*
 * The emoticons built into the app (raw animated webp files), picked by name or by their index
 * (the id a peer sends for a built-in emoticon). Fresco loads them through their resource id.
 */
package com.zendaza.argo.Others;

import com.zendaza.argo.R;

public class WizardContentData {

    public enum WizardContents {
        EC1(R.raw.ec1),
        EC2(R.raw.ec2),
        EC3(R.raw.ec3),
        EC4(R.raw.ec4),
        EC5(R.raw.ec5),
        EC6(R.raw.ec6),
        EC7(R.raw.ec7),
        EC8(R.raw.ec8);

        private final int drawableId;

        WizardContents(int drawableId) {
            this.drawableId = drawableId;
        }

        public int getDrawableId() {
            return drawableId;
        }
    }
}
