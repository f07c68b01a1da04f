package com.ixtavex.ypos.terminal.core.models;

/**
 * The gift card line sent to AddGiftCardToOrder and RefillGiftCard: the order item of the card,
 * with the card's number and type.
 */
public class GiftCardOrderItem extends OrderItem {
    public String cardNumber;
    public String giftCardTypeId;
}
