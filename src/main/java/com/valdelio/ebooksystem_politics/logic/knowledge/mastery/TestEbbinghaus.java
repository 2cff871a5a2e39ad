/*
 * Prints the rate after each step: -1, then 0 with four tests and none right, then 0.5, then 1.0.
 * It stays 1.0 after setRemembered, and again after the 20-minute sleep, since 768 hours plus 20
 * minutes still truncates to 768.
 */
package com.valdelio.ebooksystem_politics.logic.knowledge.mastery;

public class TestEbbinghaus {

	public static void main(String[] args) {
		Ebbinghaus eb = new Ebbinghaus();
		System.out.println("Hello World");
		System.out.println(eb.getRememberRate());
		eb.setTotalTestCount(4);
		System.out.println(eb.getRememberRate());
		eb.setRightTestCount(2);
		System.out.println(eb.getRememberRate());
		eb.setRightTestCount(4);
		System.out.println(eb.getRememberRate());
		eb.setRemembered();
		System.out.println(eb.getRememberRate());

		try {
			Thread.currentThread().sleep(1200000);
		} catch (Exception e) { 
		}  
		System.out.println(eb.getRememberRate());
		System.out.println("helloworld");
	}

}
