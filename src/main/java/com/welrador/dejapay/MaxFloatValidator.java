/*
 * Checks a Float value against a ceiling and, when the check fails, adds a message naming the
 * field to the context.
 */
package com.welrador.dejapay;

class MaxFloatValidator extends DefaultValidator implements Validator {

    private final Float maxValue;
    private final String fieldName;

    public MaxFloatValidator(String fieldName)
    {
        this.maxValue = Float.MAX_VALUE;
        this.fieldName = fieldName;
    }

    @Override
    public boolean validate(ValidationMessages context, Object obj) {

        Float item = (Float) obj;
        // With the ceiling at Float.MAX_VALUE, only null, NaN and positive infinity fail, and NaN
        // fails because every comparison with it is false.
        boolean success = item != null && item <= maxValue ? true : false;

        if(!success)
            context.addMessage("'%s' invalid", fieldName);

        return success;
    }
}
