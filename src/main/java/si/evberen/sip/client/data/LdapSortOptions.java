package si.evberen.sip.client.data;

/**
 * Orders the directory list can be sorted in.
 */
public enum LdapSortOptions {
    Alphabetically, Department, Title
}
