/*
 * A plain value holder with a getter and setter for each field. It holds the amount itself and,
 * for each of six gateways, an int enable flag and a BigDecimal commission.
 */
package unnamed;

import java.math.BigDecimal;

/**
 * One recharge amount of the "tagliRic" list. Per gateway it carries an enable flag (0 = not
 * allowed for this amount) and a commission, which is zero unless the list gives one.
 */
public class AmountItem {

    /**
     * BigDecimal keeps money values exact, with no binary rounding; the field is null until
     * setAmount is called.
     */
    public BigDecimal amount;
    /**
     * Ints start at 0, so a gateway whose flag is never set counts as not allowed for this amount.
     */
    public int paypalEnabled, braintreeEnabled, satispayEnabled, paygateEnabled, setefiEnabled, axerveEnabled;
    /**
     * Starting these at BigDecimal.ZERO keeps them non-null, so callers can add them without a
     * null check unless a setter is given null.
     */
    public BigDecimal paypalCommission = BigDecimal.ZERO, braintreeCommission = BigDecimal.ZERO, satispayCommission = BigDecimal.ZERO,
            paygateCommission = BigDecimal.ZERO, setefiCommission = BigDecimal.ZERO, axerveCommission = BigDecimal.ZERO;

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public int getPaypalEnabled() {
        return paypalEnabled;
    }

    public void setPaypalEnabled(int paypalEnabled) {
        this.paypalEnabled = paypalEnabled;
    }

    public int getBraintreeEnabled() {
        return braintreeEnabled;
    }

    public void setBraintreeEnabled(int braintreeEnabled) {
        this.braintreeEnabled = braintreeEnabled;
    }

    public int getSatispayEnabled() {
        return satispayEnabled;
    }

    public void setSatispayEnabled(int satispayEnabled) {
        this.satispayEnabled = satispayEnabled;
    }

    public int getPaygateEnabled() {
        return paygateEnabled;
    }

    public void setPaygateEnabled(int paygateEnabled) {
        this.paygateEnabled = paygateEnabled;
    }

    public int getSetefiEnabled() {
        return setefiEnabled;
    }

    public void setSetefiEnabled(int setefiEnabled) {
        this.setefiEnabled = setefiEnabled;
    }

    public int getAxerveEnabled() {
        return axerveEnabled;
    }

    public void setAxerveEnabled(int axerveEnabled) {
        this.axerveEnabled = axerveEnabled;
    }

    public BigDecimal getPaypalCommission() {
        return paypalCommission;
    }

    public void setPaypalCommission(BigDecimal paypalCommission) {
        this.paypalCommission = paypalCommission;
    }

    public BigDecimal getBraintreeCommission() {
        return braintreeCommission;
    }

    public void setBraintreeCommission(BigDecimal braintreeCommission) {
        this.braintreeCommission = braintreeCommission;
    }

    public BigDecimal getSatispayCommission() {
        return satispayCommission;
    }

    public void setSatispayCommission(BigDecimal satispayCommission) {
        this.satispayCommission = satispayCommission;
    }

    public BigDecimal getPaygateCommission() {
        return paygateCommission;
    }

    public void setPaygateCommission(BigDecimal paygateCommission) {
        this.paygateCommission = paygateCommission;
    }

    public BigDecimal getSetefiCommission() {
        return setefiCommission;
    }

    public void setSetefiCommission(BigDecimal setefiCommission) {
        this.setefiCommission = setefiCommission;
    }

    public BigDecimal getAxerveCommission() {
        return axerveCommission;
    }

    public void setAxerveCommission(BigDecimal axerveCommission) {
        this.axerveCommission = axerveCommission;
    }
}
