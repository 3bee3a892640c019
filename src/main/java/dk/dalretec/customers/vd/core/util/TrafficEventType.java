/*
 * Maps the integer codes of traffic events to named constants and back. A static table, filled
 * from values() when the enum class initialises, lets valueOf(int) look up a constant by its code.
 */
package dk.dalretec.customers.vd.core.util;

import java.util.HashMap;
import java.util.Map;

public enum TrafficEventType {
    Unknown(0),

    RoadworkBlockedRoadNonlocalUnplanned(45),
    RoadworkBlockedRoadNonlocalPlanned(46),
    RoadworkBlockedRoadLocalUnplanned(47),
    RoadworkBlockedRoadLocalPlanned(48),
    RoadworkNonlocalUnplanned(52),
    RoadworkLocalUnplanned(53),
    RoadworkNonlocalPlanned(55),
    RoadworkLocalPlanned(56),

    BlockedRoadNonlocalUnplanned(41),
    BlockedRoadLocalUnplanned(43),
    BlockedRoadNonlocalPlanned(42),
    BlockedRoadLocalPlanned(44),
    Queue(12),
    SlipperyRoad(71),
    Wind(13),
    IcyRoad(73),
    Snow(72),
    Parking(91),
    ActivityUnplanned(11),
    ActivityPlanned(80);


    private static Map<Integer, TrafficEventType> map = new HashMap<Integer, TrafficEventType>();

    static {
        TrafficEventType[] types = values();
        for (TrafficEventType type : types) {
            // If two constants shared a code, the one declared later would replace the earlier in
            // the table.
            map.put(type.type, type);
        }
    }

    private int type;

    TrafficEventType(int type) {
        this.type = type;
    }

    /**
     * Returns null, not Unknown, for a code with no constant; Unknown comes back only for code 0.
     */
    public static TrafficEventType valueOf(int type) {
        return map.get(type);
    }
}
