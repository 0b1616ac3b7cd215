// Stand-in for the Kingdee Cosmic platform: a button (the start's "click KEY" fires click to the plug-ins).
package kd.bos.form.control;

public class Button extends Control {
}
