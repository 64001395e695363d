package com.inet.helpdesk.shared.rpc;

/**
 *
 * The filter condition of an user list filter.
 */
public class UserListFilterCondition {

    /**
     * operand1 chooses which field is compared. operand2 is always plain text, such as search text
     * or a group or location name.
     */
    private FilterConditionField operand1;

    private FilterConditionOperator filterOperator;

    private String operand2;

    /**
     * tag is not a constructor argument, so it stays null unless setOperand1FieldName is called.
     */
    private String tag;

    /**
     * used by serialization.
     */
    private UserListFilterCondition() {
    }

    /**
     * Creates a filter condition
     *
     * @param condition1 the first operand for the filtering
     * @param operator to connect the two operands
     * @param condition2 the second operand for the filtering(search text / group / location)
     */
    public UserListFilterCondition(FilterConditionField condition1,
                                   FilterConditionOperator operator,
                                   String condition2) {
        // No argument is checked, so a null operand or operator is stored as is.
        this.operand1 = condition1;
        this.filterOperator = operator;
        this.operand2 = condition2;
    }

    /**
     * Get the first operand of the condition
     */
    public FilterConditionField getOperand1() {
        return operand1;
    }

    /**
     * Get the filter
     */
    public FilterConditionOperator getFilterOperator() {
        return filterOperator;
    }

    /**
     * Get the second operand
     */
    public String getOperand2() {
        return operand2;
    }

    /**
     * @param fieldName the name of the whole field that was selected (NOT the path)
     */
    public void setOperand1FieldName(String fieldName) {
        // The name is stored independently of operand1. Nothing here ties it to the UserField
        // constant.
        tag = fieldName;
    }

    /**
     * @return the name of the userfield(NOT the path)
     */
    public String getOperand1FieldName() {
        return tag;
    }

    /**
     * All types of the first operand
     *
     */
    public enum FilterConditionField {
                                      /**
                                       * filter searchtext
                                       */
                                      SearchText,
                                      /**
                                       * username
                                       */
                                      EmailUser,
                                      /**
                                       * email address
                                       */
                                      EmailAddress,
                                      /**
                                       * Location
                                       */
                                      Location,
                                      /**
                                       * Resource
                                       */
                                      Resource,
                                      /**
                                       * Group
                                       */
                                      Group,
                                      /**
                                       * touched ticket
                                       */
                                      TouchedTicket,
                                      /**
                                       * an userfield
                                       */
                                      UserField
    }

    /**
     * All operand types of the operator type.
     *
     */
    public enum FilterConditionOperator {
                                         /**
                                          * is euqals
                                          */
                                         isEqual,
                                         /**
                                          * is not equal
                                          */
                                         isNotEqual
    }
}
