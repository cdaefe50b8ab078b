/*
 * Serializable holder for a nested selection map keyed first by merchant Id, then by product Id.
 */
package cn.telnolio.telnolio.model.object.merchant;

import java.io.Serializable;
import java.util.Map;

public class MerchantProductOrderMap implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Stays null until the setter runs; the getter hands back this same reference, so edits made
     * through it change the stored map.
     */
    private Map<String, Map<String, MerchantProduct>> mMerchantProductOrderMap;//merchantId,productId,MerchantProduct

    public Map<String, Map<String, MerchantProduct>> getMerchantProductOrderMap() {
        return mMerchantProductOrderMap;
    }

    public void setMerchantProductOrderMap(Map<String, Map<String, MerchantProduct>> merchantProductOrderMap) {
        this.mMerchantProductOrderMap = merchantProductOrderMap;
    }
}
