/*
 * Read-only request description created through its nested Builder: a type string plus a list of
 * parameters.
 */
package app.pos.transaction;

import java.util.List;

public class TransactionRequest2 {

    private List<String> parameters;
    private String type;

    private TransactionRequest2(Builder builder) {
        // The list is kept as the same reference the builder held, so later changes the caller
        // makes to it show through getParameters; unset fields stay null.
        this.parameters = builder.parameters;
        this.type = builder.type;
    }

    public List<String> getParameters() {
        return parameters;
    }

    public String getType() {
        return type;
    }

    public static class Builder {
        private List<String> parameters;
        private String type;

        public Builder() {
        }

        public Builder setParameters(List<String> parameters) {
            this.parameters = parameters;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public TransactionRequest2 build() {
            return new TransactionRequest2(this);
        }
    }
}
