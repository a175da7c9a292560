/*
 * Holds one coin product as the server describes it: a store identifier, a coin amount, an
 * optional start and end of the sale window, a sale type and an individual-offer flag. It is built
 * either from plain values or from a JSON object, where the dates are parsed from ISO text that
 * carries an offset; apart from that it only has getters and setters.
 */
package de.welsatra.leitstellenspiel.v2.InAppUtils;

import de.welsatra.leitstellenspiel.v2.ProductSaleType;

import org.json.JSONObject;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

public class ServerProduct {

    private String identifier;
    private int coins;
    private LocalDateTime startDate;
    private LocalDateTime endDate;
    private ProductSaleType saleType;
    private boolean individualOffer = false;

    private static DateTimeFormatter formatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

    public ServerProduct(String identifier, int coins, LocalDateTime startDate, LocalDateTime endDate, ProductSaleType saleType, boolean individualOffer){
        this.identifier = identifier;
        this.coins = coins;
        this.startDate = startDate;
        this.endDate = endDate;
        this.saleType = saleType;
        this.individualOffer = individualOffer;
    }

    /**
     * A missing identifier or coins key makes org.json throw a JSONException out of this
     * constructor; individual_offer defaults to false when absent.
     */
    public ServerProduct(JSONObject json) throws Exception{
        this.identifier = json.getString("identifier");
        this.coins = json.getInt("coins");
        String start = json.optString("start_date");
        String end = json.optString("end_date");
        String saleTypeValue = json.optString("sale_type");
        this.saleType = ProductSaleType.Companion.createFrom(saleTypeValue);

        this.individualOffer = json.optBoolean("individual_offer", false);

        // optString returns a JSON null as the text "null", so such a date stays null. The parsed
        // text must include an offset, and LocalDateTime.from keeps the local date and time while
        // dropping that offset.
        if(start != null && !start.trim().equals("null")) {
            this.startDate = LocalDateTime.from(formatter.parse(start));
        }
        if(end != null && !end.trim().equals("null")) {
            this.endDate = LocalDateTime.from(formatter.parse(end));
        }
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public int getCoins() {
        return coins;
    }

    public void setCoins(int coins) {
        this.coins = coins;
    }

    public LocalDateTime getStartDate() {
        return startDate;
    }

    public void setStartDate(LocalDateTime startDate) {
        this.startDate = startDate;
    }

    public LocalDateTime getEndDate() {
        return endDate;
    }

    public void setEndDate(LocalDateTime endDate) {
        this.endDate = endDate;
    }

    public ProductSaleType getSaleType() {
        return saleType;
    }

    public boolean getIndividualOffer(){
        return this.individualOffer;
    }
}
