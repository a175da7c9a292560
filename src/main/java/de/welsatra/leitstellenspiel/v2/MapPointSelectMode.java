/*
 * Lists four map point creation modes. Each returns the text of a function-call expression that
 * starts, cancels or proceeds with creating that kind of map point. createFromTargetObject maps a
 * target-object string to a mode, or to null when the string is not recognized.
 */
package de.welsatra.leitstellenspiel.v2;

public enum MapPointSelectMode {
    Building {
        @Override
        public String start() {
            return "startBuildingCreation()";
        }

        @Override
        public String cancel() {
            return "cancelBuildingCreation()";
        }

        @Override
        public String proceed() {
            return "proceedBuildingCreation()";
        }
    },

    POI {
        @Override
        public String start() {
            return "startPOICreation()";
        }

        @Override
        public String cancel() {
            return "cancelPOICreation()";
        }

        @Override
        public String proceed() {
            return "proceedPOICreation()";
        }
    },

    AllianceMission {
        @Override
        public String start() {
            return "startAllianceMissionCreation()";
        }

        @Override
        public String cancel() {
            return "cancelAllianceMissionCreation()";
        }

        @Override
        public String proceed() {
            return "proceedAllianceMissionCreation()";
        }
    },

    AllianceEvent {
        @Override
        public String start() {
            return "startAllianceEventCreation()";
        }

        @Override
        public String cancel() {
            return "cancelAllianceEventCreation()";
        }

        @Override
        public String proceed() {
            return "proceedAllianceEventCreation()";
        }
    };


    /**
     * Each constant must override all three methods, so any new constant has to supply its own
     * call strings.
     */
    abstract public String start();
    abstract public String cancel();
    abstract public String proceed();

    /**
     * Both "purchase_building" and "move_building" give Building, and any other string gives null.
     * A null value makes the string switch throw NullPointerException.
     */
    static public MapPointSelectMode createFromTargetObject(String value) {
        switch (value) {
            case "new_poi" -> {
                return POI;
            }
            case "purchase_building", "move_building" -> {
                return Building;
            }
            case "new_alliance_mission" -> {
                return AllianceMission;
            }
            case "new_alliance_event" -> {
                return AllianceEvent;
            }
            default -> {
                return null;
            }
        }
    }
}
