/*
 * Row pairing a procedure:line name with the number of times it was seen, copied from a
 * ProcedureTally, plus column headings.
 */
package com.dorrevex;

public class ProcedureCount extends RowLoader {

public String procedure;
public int count;

ProcedureCount init(String procedure, ProcedureTally tally) {
  this.procedure = procedure;
  count = tally.count;
  return this;
}

public static String procedureTitle() { return "procedure:lineno"; }
public static String countTitle() { return "count of times seen"; }

}
