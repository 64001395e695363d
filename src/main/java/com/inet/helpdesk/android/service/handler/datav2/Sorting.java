package com.inet.helpdesk.android.service.handler.datav2;

import com.inet.helpdesk.android.service.HDRPCService;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.User;

import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class Sorting {

    public enum SortField {
        LASTMODIFIED(true), UNREAD(false), PRIOID(true), STATUSID(true), TICKETOWNER(false), TICKETID(true), SUBJECT(false), CONTACTNAME(false);

        private final boolean sortableOnDB;

        SortField(boolean sortableOnDB) {
            this.sortableOnDB = sortableOnDB;
        }

        public boolean isSortableOnDB() {
            return sortableOnDB;
        }
    }

    public enum SortType {
        ASCENDING, DESCENDING, ORIGINAL
    }

    private SortField sortField;
    private SortType  sortType = SortType.ORIGINAL;
    private String    clientLanguage = "de";

    private Sorting() {
    }

    public Sorting(SortField sortField, SortType sortType, String clientLanguage) {
        super();
        this.sortField = sortField;
        this.sortType = sortType;
        this.clientLanguage = clientLanguage;
    }

    /**
     * @return The sort field used for sorting
     */
    public SortField getSortField() {
        return sortField;
    }

    /**
     * @return The type of sorting
     */
    public SortType getSortType() {
        return sortType;
    }

    public String getClientLanguage() {
        return clientLanguage;
    }

    @SuppressWarnings("unchecked")
    public <T> Comparator<T> getComparator(Class<T> clazz) {
        return new SortingComparator<T>(sortField, sortType, new Locale(clientLanguage, HDRPCService.getDefaultLocale().getCountry()));
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Sorting) {
            Sorting s = (Sorting)o;
            boolean equal = true;
            equal &= clientLanguage == null ? s.clientLanguage == null : clientLanguage.equals(s.clientLanguage);
            equal &= sortField == null ? s.sortField == null : sortField.equals(s.sortField);
            equal &= sortType == null ? s.sortType == null : sortType.equals(s.sortType);
            return equal;

        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        int result = clientLanguage == null ? 0 : clientLanguage.hashCode();
        result = 31 * result + (sortField == null ? 0 : sortField.hashCode());
        result = 31 * result + (sortType == null ? 0 : sortType.hashCode());
        return result;
    }

    /**
     * A comparator to compare objects
     *
     * @param <T>
     */
    public static class SortingComparator<T> implements Comparator<T> {

        final private SortField sortField        ;
        final private SortType sortType;
        final private Locale locale;
        static private HashMap<Locale, RuleBasedCollator> collators = new HashMap<Locale, RuleBasedCollator>();



        /**
         * @param sortField
         * @param sortType
         * @param locale
         */
        public SortingComparator(SortField sortField, SortType sortType, Locale locale) {
            super();
            this.sortField = sortField;
            this.sortType = sortType;
            this.locale = locale;
        }

        /**
         * {@inheritDoc}
         */
        public int compare(T t1, T t2) {

            if (t1 == null) {//null is less then the other value
                return t2 == null ? 0 : sortType == SortType.ASCENDING ? -1 : 1;
            } else if (t2 == null) {
                return sortType == SortType.ASCENDING ? 1 : -1;
            }
            String classNameT1 = t1.getClass().getName();
            String classNameT2 = t2.getClass().getName();

            int compare = 0;

            compare = sortType == SortType.ASCENDING ? classNameT1.compareToIgnoreCase(classNameT2) : classNameT2.compareToIgnoreCase(classNameT1);

            if (compare == 0) {
                Comparable<?> field1 = getComparableField(t1);
                Comparable<?> field2 = getComparableField(t2);

                if (field1 == null) {
                    return field2 == null ? 0 : sortType == SortType.ASCENDING ? -1 : 1;
                } else if (field2 == null) {
                    return sortType == SortType.ASCENDING ? 1 : -1;
                }

                RuleBasedCollator rbc = getRuleBasedCollator(locale);
                if (field1 instanceof String && field2 instanceof String) {
                    compare = sortType == SortType.ASCENDING ? rbc.compare((String)field1, (String)field2) : rbc.compare((String)field2, (String)field1);
                } else {
                    @SuppressWarnings("unchecked")
                    Comparable<Object> c1 = (Comparable<Object>)field1;
                    @SuppressWarnings("unchecked")
                    Comparable<Object> c2 = (Comparable<Object>)field2;
                    compare = sortType == SortType.ASCENDING ? c1.compareTo(c2) : c2.compareTo(c1);
                }

                if (compare == 0) {
                    if (t1 instanceof Ticket && t2 instanceof Ticket) {
                        // descend by id
                        return ((Ticket)t2).getId() - ((Ticket)t1).getId();
                    } else if (t1 instanceof User && t2 instanceof User) {
                        return rbc.compare(((User)t1).getDisplayName(), ((User)t2).getDisplayName());
                    }
                }
            }

            return compare;
        }

        private Comparable<?> getComparableField(T o) {
            if (o instanceof Ticket) {
                Ticket ticket = (Ticket)o;
                switch (sortField) {
                    case TICKETID:
                        return ticket.getValue(Field.TICKETDATA_TICKETID, Integer.class);
                    case STATUSID:
                        return ticket.getValue(Field.TICKETDATA_STATUSID, Integer.class);
                    case PRIOID:
                        return ticket.getValue(Field.TICKETDATA_PRIORITYID, Integer.class);
                    case SUBJECT:
                        return ticket.getValue(Field.TICKETDATA_SUBJECT, String.class);
                    case TICKETOWNER:
                        User owner = ticket.getValue(Field.TICKETDATA_OWNER, User.class);
                        if (owner == null) {
                            return null;
                        }
                        String lastName = owner.getValue(Field.USERDATA_LASTNAME, String.class);
                        if (lastName != null && lastName.length() > 0) {
                            return lastName;
                        } else {
                            return owner.getDisplayName();
                        }
                    case LASTMODIFIED:
                        return ticket.getValue(Field.TICKETDATA_LASTMODIFIED, Date.class);
                    case UNREAD:
                        int status = ticket.getValue(Field.TICKETDATA_STATUSID, Integer.class);
                        return status == 0 || status == 100 || status == 101;
                }

            } else if (o instanceof User) {
                User user = (User)o;
                switch (sortField) {
                    case CONTACTNAME:
                        String name = user.getValue(Field.USERDATA_LASTNAME, String.class);
                        if (name == null || name.length() == 0) {
                            name = user.getDisplayName();
                        }
                        if (name == null || name.length() == 0) {
                            name = user.getDisplayName();
                        }
                        return name;
                }
            }
            return null;
        }

        /**
         * Gets the rulebased collator for that locale
         * @param locale
         * @return
         */
        public static synchronized RuleBasedCollator getRuleBasedCollator(Locale locale) {
            RuleBasedCollator baseColl = collators.get(locale);
            if(baseColl == null){
                baseColl = (RuleBasedCollator)Collator.getInstance(locale);
                String rules = baseColl.getRules();

                // add spaces etc.
                rules += "&\u0301<' ';'\u00A0';'\u2000';'\u2001';'\u2002';'\u2003';'\u2004';'\u2005';'\u2006';'\u2007';'\u2008';'\u2009';'\u200A';'\u3000';'\uFEFF';'\r' ;'\t' ;'\n';'\f';'\u000B'";

                // add dashes etc.
                rules += "&'\u000B'<'-';\u00AD;\u2010;\u2011;\u2012;\u2013;\u2014;\u2015;\u2212";
                RuleBasedCollator collator = null;
                try
                {
                    collator = new RuleBasedCollator(rules);
                    collators.put(locale, collator);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    collators.put(locale, baseColl);
                    collator = baseColl;
                }
                baseColl = collator;
            }
            return baseColl;
        }
    }


    public static class TranslatedSortField {

        private SortField sortField;
        private String display;

        public TranslatedSortField(){}

        public TranslatedSortField(SortField sortField, String display) {
            super();
            this.sortField = sortField;
            this.display = display;
        }

        /**
         * @return The localized display of the sort type, UI only
         */
        public String getDisplay() {
            return display;
        }
        /**
         * @return The sort field
         */
        public SortField getSortField() {
            return sortField;
        }
    }
}
