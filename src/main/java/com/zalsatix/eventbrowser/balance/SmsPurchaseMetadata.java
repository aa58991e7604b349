package com.zalsatix.eventbrowser.balance;

import com.zalsatix.utils.AnalyticsTracker;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Analytics metadata built from an SMS bundle. The bundle's price is display text such as
 * "4.99 USD": its number is the price and the rest the currency code.
 */
public class SmsPurchaseMetadata implements AnalyticsTracker.PurchaseMetadata {
    /**
     * A dot or a comma separates decimals, so "4,99" parses as 4.99.
     */
    private static final Pattern NUMBER = Pattern.compile("\\d+([.,]\\d+)?");

    double price;
    String currencyCode;
    String id;
    String type;

    public SmsPurchaseMetadata(SmsBundle smsBundle) {
        String priceText = smsBundle.getPrice();
        Matcher matcher = NUMBER.matcher(priceText);
        // With no number, price stays 0 and the whole text becomes the currency code.
        if (matcher.find()) {
            price = Double.parseDouble(matcher.group().replace(',', '.'));
            // Cutting "4.99" out of "4.99 USD" leaves " USD", which trim turns into "USD". A
            // leading currency, as in "USD 4.99", works the same.
            priceText = priceText.substring(0, matcher.start()) + priceText.substring(matcher.end());
        }
        currencyCode = priceText.trim();
        id = smsBundle.getBundleId();
        type = smsBundle.getType();
    }

    @Override
    public double getPrice() {
        return price;
    }

    @Override
    public String getCurrencyCode() {
        return currencyCode;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getType() {
        return type;
    }
}
