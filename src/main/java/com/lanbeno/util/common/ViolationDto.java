/*
 * Carries one violation found by the source check: its file and line and column span, the rule and
 * rule set that raised it, the package, class, method and variable it concerns, a link to the
 * rule, its priority and a description. The setters fill the fields one at a time and the report
 * generator reads them back. No field is required, and the Integer fields stay null until set.
 */
package com.lanbeno.util.common;

/**
 * One PMD violation as read from the report.
 */
public class ViolationDto {
    private String fileName;
    /**
     * Counts from 1: a field declared on the fourth line of a file is reported as 4.
     */
    private Integer beginLine;
    private Integer endLine;
    private Integer beginColumn;
    private Integer endColumn;
    private String ruleName;
    private String ruleSetName;
    /**
     * May be empty for the default package, in which case the report shows the class name with no
     * dot, Bar rather than .Bar.
     */
    private String packageName;
    private String className;
    private String methodName;
    private String variableName;
    /**
     * Becomes the hyperlink target of the rule-name cell in the report, with the rule name as the
     * link text.
     */
    private String externalInfoUrl;
    /**
     * An unused private field is reported at 3. The report turns the number into a labelled
     * category and shows 7 under the label that starts with 5.
     */
    private Integer priority;
    private String description;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Integer getBeginLine() {
        return beginLine;
    }

    public void setBeginLine(Integer beginLine) {
        this.beginLine = beginLine;
    }

    public Integer getEndLine() {
        return endLine;
    }

    public void setEndLine(Integer endLine) {
        this.endLine = endLine;
    }

    public Integer getBeginColumn() {
        return beginColumn;
    }

    public void setBeginColumn(Integer beginColumn) {
        this.beginColumn = beginColumn;
    }

    public Integer getEndColumn() {
        return endColumn;
    }

    public void setEndColumn(Integer endColumn) {
        this.endColumn = endColumn;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getRuleSetName() {
        return ruleSetName;
    }

    public void setRuleSetName(String ruleSetName) {
        this.ruleSetName = ruleSetName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getVariableName() {
        return variableName;
    }

    public void setVariableName(String variableName) {
        this.variableName = variableName;
    }

    public String getExternalInfoUrl() {
        return externalInfoUrl;
    }

    public void setExternalInfoUrl(String externalInfoUrl) {
        this.externalInfoUrl = externalInfoUrl;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
