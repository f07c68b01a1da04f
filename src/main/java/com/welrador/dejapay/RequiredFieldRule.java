/*
 * Presence rule that fails only for null and adds a formatted message naming the field; an empty
 * string passes.
 */
package com.welrador.dejapay;

class RequiredFieldRule extends DefaultValidator<Object> implements Validator<Object> {

    private final String fieldName;

    public RequiredFieldRule(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public boolean validate(ValidationMessages messages, Object object) {
        if (object == null) {
            // ValidationMessages formats this with fieldName, e.g. "RefId" gives 'RefId' required.
            messages.addMessage("'%s' required", fieldName);
            return false;
        }
        return true;
    }


}
