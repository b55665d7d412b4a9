// Stand-in of the host platform (not the platform): the editor of a material reference.
package kd.bos.form.field;

public class MaterielEdit extends BasedataEdit {
}
