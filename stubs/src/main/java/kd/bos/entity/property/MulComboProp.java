// Stand-in for the host platform's class: a multi-select drop-down; the value holds the chosen items as ",a,b,".
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
}
