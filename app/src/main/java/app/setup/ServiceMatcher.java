/*
 * Predicate over resolved-board map entries. Kind 0 matches entries whose service name equals the
 * given NsdServiceInfo's; any other kind requires both name and service type to equal the given
 * DiscoveredBoard's.
 */
package app.setup;

import android.net.nsd.NsdServiceInfo;

import java.util.Map;
import java.util.function.Predicate;

public final class ServiceMatcher implements Predicate {
    public final int kind;
    public final Object target;


    public ServiceMatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override public boolean test(Object o) {
        // Raw Predicate, so each argument is cast; anything other than a Map.Entry throws
        // ClassCastException.
        Map.Entry<String, DiscoveredBoard> entry = (Map.Entry<String, DiscoveredBoard>) o;
        return switch (kind) {
            case 0 -> entry.getValue().serviceName
                    .equals(((NsdServiceInfo) target).getServiceName());
            default -> {
                DiscoveredBoard lost = (DiscoveredBoard) target;
                yield entry.getValue().serviceName.equals(lost.serviceName)
                        && entry.getValue().serviceType.equals(lost.serviceType);
            }
        };
    }
}
