/** Finds the missions that GroupRegistry holds. */
public final class QuestRegistry {

    /**
     * Scans GroupRegistry's missions in order and returns the first with this id, or null when
     * none matches.
     */
    public static Mission findMission(int id) {
        Mission[] missions = GroupRegistry.get().missions;
        for (int i = 0; i < missions.length; ++i) {
            if (missions[i].id == id) {
                return missions[i];
            }
        }
        return null;
    }
}
