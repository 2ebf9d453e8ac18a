/* Stand-in for the chemistry toolkit's structure search options (not available): written from this project's callers. */
package chemaxon.sss.search;

/** Options of a structure search: search type, ChemTerms filter and similarity threshold. */
public class JChemSearchOptions {

    public static final int SEARCH_TYPE_SUBSTRUCTURE = 1;
    public static final int SEARCH_TYPE_FULL = 2;
    public static final int SEARCH_TYPE_SIMILARITY = 4;

    private int searchType;
    private String chemTermsFilter;
    private float dissimilarityThreshold;

    public JChemSearchOptions(int searchType) {
        this.searchType = searchType;
    }

    public int getSearchType() {
        return searchType;
    }

    public String getChemTermsFilter() {
        return chemTermsFilter;
    }

    public void setChemTermsFilter(String chemTermsFilter) {
        this.chemTermsFilter = chemTermsFilter;
    }

    public float getDissimilarityThreshold() {
        return dissimilarityThreshold;
    }

    public void setDissimilarityThreshold(float dissimilarityThreshold) {
        this.dissimilarityThreshold = dissimilarityThreshold;
    }

    /** Copies these options into the target. */
    public void clonecopy(JChemSearchOptions target) {
        target.searchType = searchType;
        target.chemTermsFilter = chemTermsFilter;
        target.dissimilarityThreshold = dissimilarityThreshold;
    }

    @Override
    public String toString() {
        return "JChemSearchOptions[type=" + searchType + ", ct=" + chemTermsFilter + ", dissim=" + dissimilarityThreshold + "]";
    }
}
