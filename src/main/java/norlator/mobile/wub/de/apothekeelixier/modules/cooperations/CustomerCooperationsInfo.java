package norlator.mobile.wub.de.apothekeelixier.modules.cooperations;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * The asset cooperations/avo-cooperations.json: the cooperation reference keys of each customer and the cooperations
 * with their colours. A Java class, so that
 * Moshi's reflective adapter reads it.
 */
public final class CustomerCooperationsInfo {

    @Nullable
    private List<Mapping> mappings;

    @Nullable
    private List<CooperationInfo> cooperations;

    @Nullable
    public List<Mapping> getMappings() {
        return mappings;
    }

    @Nullable
    public List<CooperationInfo> getCooperations() {
        return cooperations;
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
