/*
 * Holds four string labels with a getter and setter for each. The constructor assigns all four
 * fields and then passes each value to its setter in the order first, third, second, fourth.
 * Values are stored as given, and null is accepted.
 */
package cn.dalbenor.luggage_tag.model;

public class Labels {
    /**
     * Fields are assigned directly and then again through the public setters, so an overriding
     * setter runs during construction.
     */
    public Labels(String first , String second, String third, String fourth){
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        setFirst(first);
        setThird(third);
        setSecond(second);
        setFourth(fourth);
    }
    /**
     * Package-private, so code in the model package can read and change these without going
     * through the setters.
     */
    String first;
    String second;
    String third;
    String fourth;

    public String getFirst() {
        return first;
    }

    public void setFirst(String first) {
        this.first = first;
    }

    public String getSecond() {
        return second;
    }

    public void setSecond(String second) {
        this.second = second;
    }

    public String getThird() {
        return third;
    }

    public void setThird(String third) {
        this.third = third;
    }

    public String getFourth() {
        return fourth;
    }

    public void setFourth(String fourth) {
        this.fourth = fourth;
    }
}
