/*
 * getRandomColor maps x from 1 to 5 to a colour family and any other value to light pastels. Each
 * helper refills the whole 255-entry array with random colours of its family, then returns one
 * entry picked at random, so every call yields a fresh random colour.
 */
package com.telmelio.servermonitorplus.util;

import android.graphics.Color;

import java.util.Random;

public class RandomColor {
	private int COLOR[] = new int[255];
	Random random = new Random();
		private int getRandomGreenSeries() {
			for (int i=0; i < 255; i++){
				// Green is fixed at 255; red and blue range from 0 to 254, because nextInt(255)
				// excludes 255.
				COLOR[i] = Color.rgb(random.nextInt(255), 255, (random.nextInt(255)));
			}	
			
			return COLOR[random.nextInt(255)];
		}
			
		private int getRandomYellowSeries() {
			for (int i=0; i < 255; i++){
				COLOR[i] = Color.rgb(random.nextInt(255), (random.nextInt(255)), 255);
			}		
			return COLOR[random.nextInt(255)];
		}	

		private int getRandomColors() {
			for (int i=0; i < 255; i++){
				// Subtracting nextInt(128) from 255 keeps each channel between 128 and 255.
				COLOR[i] = Color.rgb(255-random.nextInt(128), 255-random.nextInt(128), 255-random.nextInt(128));
			}		
			return COLOR[random.nextInt(255)];
			}	
		
		private int getRandomOrange() {
			for (int i=0; i < 255; i++){
				COLOR[i] = Color.rgb(255, 255-random.nextInt(128), 0);
			}		
			return COLOR[random.nextInt(255)];
			}	
		private int getRandomYellow() {
			for (int i=0; i < 255; i++){
				COLOR[i] = Color.rgb(255, 255, random.nextInt(128));
			}		
			return COLOR[random.nextInt(255)];
		}
		private int getRandomCyan() {
			for (int i=0; i < 255; i++){
				// Red ranges from 0 to 127; green and blue range from 201 to 255.
				COLOR[i] = Color.rgb(random.nextInt(128),  255-random.nextInt(55), 255-random.nextInt(55));
			}		
			return COLOR[random.nextInt(255)];
			}	
		
		public int getRandomColor(int x){
			if(x == 1){
				return getRandomYellowSeries();
			}else if(x == 2){
				return getRandomGreenSeries();
			}else if(x == 3){
				return getRandomOrange();
			}else if(x == 4){
				return getRandomCyan();
			}else if(x == 5){
				return getRandomYellow();
			}else {
				return getRandomColors();
			}
		}
	
}
