/*
 * Stand-in for SAP's Java connector JCo 2 (com.sap.mw.jco), written from its callers (the step
 * classes and the kernel): the template of a function module, as handed out by JCO.Repository.
 * Each call of getFunction() gives a new JCO.Function with fresh, empty parameter lists.
 */
package com.sap.mw.jco;

public interface IFunctionTemplate
{
	JCO.Function getFunction();
}
