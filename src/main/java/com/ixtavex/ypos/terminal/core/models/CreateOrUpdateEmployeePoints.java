/*
 * Carries an employee's points from a native order result into a request, using zero when the
 * native points are null and copying the points type unchanged.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.ixtavex.ypos.terminal.common.util.Utilities;

import java.math.BigDecimal;

public class CreateOrUpdateEmployeePoints {

    public String employeeId;
    public BigDecimal pointsEarned;
    public int pointsType;

    public CreateOrUpdateEmployeePoints(NativeOrderOut.NativeEmployeePoints natural, String employeeId) {
        this.employeeId = employeeId;
        pointsEarned = Utilities.firstNonNull(natural.employee_points, BigDecimal.ZERO);
        pointsType = natural.points_type;
    }
}
