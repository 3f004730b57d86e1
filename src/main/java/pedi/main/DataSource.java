/*
 * Names the two data origins that PediMain's dataSource option switches between.
 */
package pedi.main;

public enum DataSource {
	WF, LOAD;
}
