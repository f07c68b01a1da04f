/*
 * Holds one tender's settings: surcharge and service fee lists, rounding and tender type.
 * convertToSimple builds a Tender from the id, name and description alone and leaves the rest out.
 */
package com.ixtavex.ypos.terminal.core.models.menu.wcf;

import com.ixtavex.ypos.terminal.core.models.Tender;
import com.ixtavex.ypos.terminal.core.models.TenderType;
import com.ixtavex.ypos.terminal.core.models.menu.RoundingType;

import java.util.List;

public class TenderSettings {

    public String tenderId;
    public String name;
    public String description;
    public int precision;

    public List<ExtraCharge> surcharges;
    public List<ExtraCharge> serviceFees;
    public RoundingType roundingType;
    public TenderType tenderType;

    public List<String> surchargeTaxesIds;

    public Tender convertToSimple() {
        return new Tender(tenderId, name, description);
    }

}
