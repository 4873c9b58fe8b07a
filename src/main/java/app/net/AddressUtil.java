/*
 * Tells by syntax alone, with no lookup, whether a host string is an IP literal rather than a
 * name. isIpAddress tries the IPv4 check first and then the IPv6 one. isIpv6 splits the text at
 * the one allowed "::" and has countGroups count and check the 16-bit groups on each side, handing
 * a trailing dotted quad back to isIpv4.
 */
package app.net;

public final class AddressUtil {
    private AddressUtil() {
    }

    /** True for an IPv4 dotted quad ("10.0.0.1") or an IPv6 literal ("::1", "fe80::1:2"). */
    public static boolean isIpAddress(String host) {
        return isIpv4(host) || isIpv6(host);
    }

    private static boolean isIpv4(String host) {
        // The limit -1 keeps empty trailing parts, so "1.2.3." splits into four parts with an
        // empty last one, and that part is rejected below.
        String[] parts = host.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (part.length() == 0 || part.length() > 3) {
                return false;
            }
            for (int i = 0; i < part.length(); i++) {
                char c = part.charAt(i);
                if (c < '0' || c > '9') {
                    return false;
                }
            }
            // A part has at most three digits, so parseInt cannot overflow; "256" fails here,
            // while leading zeros such as "010" pass.
            if (Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    private static boolean isIpv6(String host) {
        // At most one "::", which stands for the groups left out; without it all 8 must be there.
        int gap = host.indexOf("::");
        if (gap == -1) {
            return countGroups(host, true) == 8;
        }
        if (host.indexOf("::", gap + 1) != -1) {
            return false;
        }
        int head = countGroups(host.substring(0, gap), false);
        int tail = countGroups(host.substring(gap + 2), true);
        // The gap stands for at least one group, so the rest may total at most 7. For "fe80::1:2"
        // the head counts 1 and the tail 2, which makes 3 groups and gives true.
        return head >= 0 && tail >= 0 && head + tail <= 7;
    }

    // The number of 16-bit groups in a colon-separated run, or -1 when a group is malformed. The
    // last group of the address may be an IPv4 dotted quad, which stands for two groups.
    private static int countGroups(String run, boolean last) {
        if (run.length() == 0) {
            return 0;
        }
        String[] groups = run.split(":", -1);
        for (int i = 0; i < groups.length; i++) {
            String group = groups[i];
            if (last && i == groups.length - 1 && group.indexOf('.') != -1) {
                return isIpv4(group) ? groups.length + 1 : -1;
            }
            if (group.length() == 0 || group.length() > 4) {
                return -1;
            }
            for (int j = 0; j < group.length(); j++) {
                char c = Character.toLowerCase(group.charAt(j));
                if ((c < '0' || c > '9') && (c < 'a' || c > 'f')) {
                    return -1;
                }
            }
        }
        return groups.length;
    }
}
