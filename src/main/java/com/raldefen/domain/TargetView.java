package com.raldefen.domain;

/**
 * This enum defines the views that can be targeted.
 * 
 * Here we keep an "id" to differentiate similar views.
 */
public enum TargetView{

	List("list"),
	Company("company"),
	CompanyList("companylist"),
	Video("video"),
	SpecLibrary("speclibrary"),
	Featured("featured"),
	BuildingCompany("buildingcompany"),
	WhatsNew("whatsnew"),
	ProductList("productlist"),
	CadProduct("cadproduct"),
	CadProductList("cadproductlist"),
	ECatalog("ecatalog");
	
	/**
	 * Each constant keeps a lowercase id, returned by type(), which differs from name(), e.g.
	 * CompanyList gives "companylist".
	 */
	private final String type;
	
	TargetView(String type){
		this.type = type;
	}
	
	public String type(){
		return this.type;
	}
}
