package com.solrivo.blooddonors.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The eight blood groups, in the order the donor list's selector shows them. */
public final class BloodGroupCatalog {
    private static final List<String> GROUPS = Collections.unmodifiableList(
            Arrays.asList("A+", "A-", "B+", "B-", "AB+", "AB-", "O+", "O-"));

    private BloodGroupCatalog() {
    }

    public static List<String> getGroups() {
        return GROUPS;
    }
}
