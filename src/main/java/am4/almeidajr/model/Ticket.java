package am4.almeidajr.model;

import java.io.Serializable;

/**
 * A promotion coupon, filled by Gson from "promotions" and "mycoupons", and passed to the detail
 * screen as "ticket". promotion_amount is the number of coupons left; userID is set by the screen.
 */
public class Ticket implements Serializable {
    private String promotion_id;
    private String promotion_name;
    private Integer promotion_amount;
    /**
     * "yyyy-MM-dd'T'HH:mm:ss'Z'".
     */
    private String promotion_deadline;
    private String promotion_banner;
    private String store_name;
    private String store_logo;
    private String originalPrice;
    /**
     * Null or blank when the discount is given as a percentage.
     */
    private String promotionPrice;
    private String promotionPercentage;
    private String userID;

    public Ticket() {

    }

    public String getPromotion_id() {
        return promotion_id;
    }

    public String getPromotion_name() {
        return promotion_name;
    }

    public Integer getPromotion_amount() {
        return promotion_amount;
    }

    public void setPromotion_amount(Integer promotion_amount) {
        this.promotion_amount = promotion_amount;
    }

    public String getPromotion_deadline() {
        return promotion_deadline;
    }

    public String getPromotion_banner() {
        return promotion_banner;
    }

    public String getStore_name() {
        return store_name;
    }

    public String getStore_logo() {
        return store_logo;
    }

    public String getOriginalPrice() {
        return originalPrice;
    }

    public String getPromotionPrice() {
        return promotionPrice;
    }

    public String getPromotionPercentage() {
        return promotionPercentage;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }
}
