package com.ixtavex.ypos.terminal.core.models;

import java.math.BigDecimal;

/**
 * A kind of gift card the store issues (GetAllGiftCardTypes): its name and the value a new card
 * carries.
 */
public class GiftCardType {
    public String id;
    public String name;
    public BigDecimal value;
}
