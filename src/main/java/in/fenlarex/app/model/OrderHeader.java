/*
 * Carries an order's number, date, discount, payable and total amounts, and coupon, all as strings
 * passed in unchanged, with no parsing or arithmetic.
 */
package in.fenlarex.app.model;

public class OrderHeader {

	private String order_no;
	private String order_date;
    private String discount_amt;


    private String payable_amt;

    private String total_amt;

    private String coupon;

	/**
	 * Leaves every field null until the setters fill them.
	 */
	public OrderHeader() {

	}

	/**
	 * Payable comes before total in the argument list. All six parameters are Strings, so swapping
	 * two of them still compiles.
	 */
	public OrderHeader(String order_no, String order_date, String discount_amt, String payable_amt, String total_amt, String coupon) {

        this.order_no = order_no;
        this.order_date = order_date;
        this.discount_amt = discount_amt;
        this.payable_amt = payable_amt;
        this.total_amt = total_amt;
        this.coupon = coupon;

	}


	public String getOrder_no() {
		return order_no;
	}


	public void setOrder_no(String order_no) {
		this.order_no = order_no;
	}


	public String getOrder_date() {
		return order_date;
	}


	public void setOrder_date(String order_date) {
		this.order_date = order_date;
	}


    public String getDiscount_amt() {
        return discount_amt;
    }

    public void setDiscount_amt(String discount_amt) {
        this.discount_amt = discount_amt;
    }

    public String getPayable_amt() {
        return payable_amt;
    }

    public void setPayable_amt(String payable_amt) {
        this.payable_amt = payable_amt;
    }

    public String getTotal_amt() {
        return total_amt;
    }

    public void setTotal_amt(String total_amt) {
        this.total_amt = total_amt;
    }

    public String getCoupon() {
        return coupon;
    }

    public void setCoupon(String coupon) {
        this.coupon = coupon;
    }
}
