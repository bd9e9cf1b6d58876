package norlator.mobile.wub.de.apothekeelixier.modules.cooperations;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * The asset cooperations/avo-cooperations.json: the cooperation reference keys of each customer. A Java class, so that
 * Moshi's reflective adapter reads it.
 */
public final class CustomerCooperationsInfo {

    @Nullable
    private List<Mapping> mappings;

    @Nullable
    public List<Mapping> getMappings() {
        return mappings;
    }

    /** The reference keys of one customer (pharmacy customer number). */
    public static final class Mapping {

        private String customerNumber;
        private List<String> referenceKeys;

        public String getCustomerNumber() {
            return customerNumber;
        }

        public List<String> getReferenceKeys() {
            return referenceKeys;
        }
    }
}
