/* Stand-in for the host application's data framework API (not available): written from this project's callers. */
package com.im.df.api.ddl;

/**
 * A relationship between two entities. For ONE_TO_MANY the source is the master, the target the
 * detail, and the foreign key is a field of the detail holding the master row id.
 */
public interface DFRelationship extends DFItem {

    enum Type {
        ONE_TO_MANY, MANY_TO_MANY, MANY_TO_ONE, ONE_TO_ONE;

        public Type reverse() {
            switch (this) {
                case ONE_TO_MANY:
                    return MANY_TO_ONE;
                case MANY_TO_ONE:
                    return ONE_TO_MANY;
                default:
                    return this;
            }
        }
    }

    Type getType();

    DFEntity getSource();

    DFEntity getTarget();

    DFField getForeignKey();

    /** A relationship followed in one direction. */
    final class Direction {

        private final DFRelationship relationship;
        private final boolean reversed;

        public Direction(DFRelationship relationship, boolean reversed) {
            this.relationship = relationship;
            this.reversed = reversed;
        }

        public DFRelationship getRelationship() {
            return relationship;
        }

        public Type getType() {
            return reversed ? relationship.getType().reverse() : relationship.getType();
        }

        public DFEntity getDestination() {
            return reversed ? relationship.getSource() : relationship.getTarget();
        }
    }
}
