/*
 * Holds everything one promotion card shows, from labels and prices to its color and the source
 * Ticket, as filled in by the promotion screen, which also uses the segment name to regroup cards.
 * Cards order by their count: ascending, with zero counts after all others.
 */
package am4.almeidajr.promotion;

import am4.almeidajr.model.Ticket;

public class PromoDataHolder implements Comparable<PromoDataHolder> {
    String codSegmento;
    /**
     * Used by the promotion screen as the key for putting groups back in segment order.
     */
    String nmSegmento;
    String time;
    String image;
    /**
     * Count of remaining units; compareTo reads it, so it must be set before any comparison.
     */
    Integer un;
    String unDesc;
    String nmEstab;
    String nmProd;
    String priceDescBefore;
    String priceBefore;
    String priceDescAfter;
    /**
     * A resolved color value, not a resource id, chosen by the promotion screen from the count.
     */
    int cardViewColor;
    String priceAfter;
    Ticket ticket;

    @Override
    public int compareTo(PromoDataHolder itemCompare) {

        // Holders whose count is 0 rank after all others; two of them, or two equal counts, rank
        // equal. un must be set before comparing, or the equals call throws NullPointerException.
        if(this.un.equals(0)) {
            // For example, counts 0, 5 and 2 sort to 2, 5, 0, since a zero ranks after any nonzero
            // count.
            return itemCompare.un.equals(0) ? 0 : + 1;
        } else if (itemCompare.un.equals(0)) {
            return -1;
        }

        // Nonzero counts compare numerically: 3 against 5 gives -1, and 5 against 5 falls through
        // to 0.
        if(this.un > itemCompare.un) {
            return +1;
        } else if (this.un < itemCompare.un) {
            return - 1;
        } else if (this.un > itemCompare.un) {
            return + 1;
        }


        return 0;
    }

    public String getCodSegmento() {
        return codSegmento;
    }

    public void setCodSegmento(String codSegmento) {
        this.codSegmento = codSegmento;
    }

    public String getNmSegmento() {
        return nmSegmento;
    }

    public void setNmSegmento(String nmSegmento) {
        this.nmSegmento = nmSegmento;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Integer getUn() {
        return un;
    }

    public void setUn(Integer un) {
        this.un = un;
    }

    public String getUnDesc() {
        return unDesc;
    }

    public void setUnDesc(String unDesc) {
        this.unDesc = unDesc;
    }

    public String getNmEstab() {
        return nmEstab;
    }

    public void setNmEstab(String nmEstab) {
        this.nmEstab = nmEstab;
    }

    public String getNmProd() {
        return nmProd;
    }

    public void setNmProd(String nmProd) {
        this.nmProd = nmProd;
    }

    public String getPriceDescBefore() {
        return priceDescBefore;
    }

    public void setPriceDescBefore(String priceDescBefore) {
        this.priceDescBefore = priceDescBefore;
    }

    public String getPriceBefore() {
        return priceBefore;
    }

    public void setPriceBefore(String priceBefore) {
        this.priceBefore = priceBefore;
    }

    public String getPriceDescAfter() {
        return priceDescAfter;
    }

    public void setPriceDescAfter(String priceDescAfter) {
        this.priceDescAfter = priceDescAfter;
    }

    public String getPriceAfter() {
        return priceAfter;
    }

    public void setPriceAfter(String priceAfter) {
        this.priceAfter = priceAfter;
    }

    public int getCardViewColor() {
        return cardViewColor;
    }

    public void setCardViewColor(int cardViewColor) {
        this.cardViewColor = cardViewColor;
    }


    public Ticket getTicket() {
        return ticket;
    }

    public void setTicket(Ticket ticket) {
        this.ticket = ticket;
    }
}
