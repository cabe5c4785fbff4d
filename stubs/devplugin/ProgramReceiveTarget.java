// Stand-in for the EPG host program's plug-in API: a target that other plug-ins send programmes to.
package devplugin;

public class ProgramReceiveTarget {
    private final String mName;
    private final String mTargetId;

    public ProgramReceiveTarget(final Plugin plugin, final String name, final String targetId) {
        mName = name;
        mTargetId = targetId;
    }

    public String getTargetId() {
        return mTargetId;
    }

    public String toString() {
        return mName;
    }
}
