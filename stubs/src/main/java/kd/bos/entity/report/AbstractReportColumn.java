// Stand-in for the host platform's class: a column or a column group of a report list.
package kd.bos.entity.report;

public abstract class AbstractReportColumn {
}
