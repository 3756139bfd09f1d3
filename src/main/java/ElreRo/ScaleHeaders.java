/*
 * Identifies the scale models, one enum constant each, Test included.
 */
package ElreRo;

public enum ScaleHeaders {

	KernPCB,

	KernPLJ,

	KernPFB,

	KernDS,

	J1000,

	IPJ800,

	IPE50,

	J5478,

	J6478,

	Winox,

	Test;
}
