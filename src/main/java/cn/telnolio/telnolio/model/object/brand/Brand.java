/*
 * Plain data holder for one brand: id, logo, name, description.
 */
package cn.telnolio.telnolio.model.object.brand;

public class Brand{

	public String Id;
	public String LOGO;
	public String BrandName;
	public String Describe;

}
