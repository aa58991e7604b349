/*
 * Holds the loaded balance settings: which currencies are enabled, whether coin and credit
 * balances are kept separate, the display data for each currency and the prices of goods. Its
 * helper methods pick the main currency by one rule. Separate balances, or a single enabled
 * currency, use coins if enabled and credits otherwise. When both are enabled and not separate,
 * the combined currency is used.
 */
package com.zalsatix.eventbrowser.balance;

import com.zalsatix.model.coins.CoinsStats;

public class BalanceConfig {
    private Goods goods;
    private Currency coins;
    private Currency credits;
    private Currency combined;
    private boolean currency_enabled;

    private boolean coins_enabled;
    private boolean credits_enabled;
    private boolean separate_balance;
    private boolean interchangable;
    private boolean exchangable;

    public Goods getGoods() {
        return goods;
    }

    public boolean hasCurrencyEnabled() {
        return currency_enabled;
    }

    public boolean hasCoins() {
        return coins_enabled;
    }

    public boolean hasCredits() {
        return credits_enabled;
    }

    public boolean isSeparate() {
        return separate_balance;
    }

    public boolean isInterchangable() {
        return interchangable;
    }

    public boolean isExchangable() {
        return exchangable;
    }

    public Currency getCoins() {
        return coins;
    }

    public Currency getCredits() {
        return credits;
    }

    public Currency getCombined() {
        return combined;
    }

    /**
     * Only the exact lowercase strings "credits" and "coins" match; any other name, including
     * null, returns the combined currency.
     */
    public Currency getCurrency(String name) {
        if ( "credits".equals(name) ) {
            return this.credits;
        } else if( "coins".equals(name) ) {
            return this.coins;
        } else {
            return this.combined;
        }
    }

    public Currency getMainPurchasableCurrency() {
        // Example: separate=false with both enabled gives combined. Separate=true with both
        // enabled gives coins. Only credits enabled gives credits, and neither enabled also gives
        // credits.
        if( this.isSeparate() || (!this.coins_enabled || !this.credits_enabled) ) {
            return (this.coins_enabled) ? this.coins : this.credits;
        } else {
            return this.combined;
        }
    }

    /**
     * Same rule as getMainPurchasableCurrency applied to the stats, so the amount always belongs
     * to the currency chosen there.
     */
    public int getMainCurrencyAmount(CoinsStats coinsStats) {
        if( this.isSeparate() || (!this.coins_enabled || !credits_enabled) ) {
            return (this.coins_enabled) ? coinsStats.getCoins() : coinsStats.getCredits();
        } else {
            return coinsStats.getCombined();
        }
    }

    public class Goods {
        private GoodsItem emoticon_gift;
        private GoodsItem vote;

        public GoodsItem getEmoticonGiftItem() {
            return emoticon_gift;
        }

        public GoodsItem getVoteItem() {
            return vote;
        }
    }

    public class GoodsItem {
        private String price_currency;
        private int price_value;

        public String getCurrency() {
            return price_currency;
        }

        public int getValue() {
            return price_value;
        }
    }

    public class Currency {
        private String icon_url;
        private String name;

        public String getIconUrl() {
            return icon_url;
        }

        public String getName() {
            // Capitalizes only the first character and leaves the rest unchanged, e.g. "credits"
            // becomes "Credits"; null and empty names are returned as they are.
            if (name != null && !name.isEmpty()) {
                return name.substring(0, 1).toUpperCase() + name.substring(1);
            }

            return name;
        }
    }
}
