package com.torvibex.orbitx.kml;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts between Coordinate arrays and KML coordinate text of the form "x,y,z x,y,z".
 */
public class KMLCoordinate {
	public static String toString(Coordinate [] coords) {
		StringBuilder b=new StringBuilder();
		for(Coordinate c : coords) {
			// Every tuple ends in a space, so the output has a trailing space. z is always
			// written.
			b.append(c.getX()+","+ c.getY()+","+ c.getZ() +" ");
		}
		return b.toString();
	}
	
	public static Coordinate [] parse(String src) {
		List<Coordinate> res=new ArrayList<Coordinate>();
		double dx=0.0,dy=0.0,dz=0.0;
		
		//0 = 'start', 1 = 'in x', 2 = 'before y', 3 = 'in y', 4 = 'after y', 5 = 'before z', 6 = 'in z'
		int state=0;
		String tmp="";
		boolean digit, comma, last;
		int cc;
		String c;
		for(int i=0; i<Strings.getLength(src); i++) {
			cc= Strings.charCodeAt(src, i);
			c=Strings.charStringAt(src, i);
			// Only ASCII digits, '.', '-' and '+' count as number characters. Anything else,
			// including 'e', acts as a separator.
			digit=(cc >= 48 && cc<=57) || Strings.equals(c, ".") || Strings.equals(c,"-") || Strings.equals(c, "+");
			comma=Strings.equals(c, ",");
			last=i+1==Strings.getLength(src);
			switch(state) {
			case 0:
				//start
				if(digit) {
					state=1;
					tmp=c;
				};
				break;
			case 1:
				//in x
				if(digit) {
					tmp+=c;
				} else {
					// Text such as "1.2.3" falls back to the 0.0 default instead of failing.
					dx=Numbers.getDouble(tmp, 0.0);
					tmp="";
					state=2;
				}
				break;
			case 2:
				//waiting for y
				if(digit) {
					state=3;
					tmp=c;
				}
				break;
			case 3:
				//in y
				if(digit) {
					tmp+=c;
				} else {
					dy=Numbers.getDouble(tmp, 0.0);
					tmp="";
					state=4;
					if(comma) {
						state=5;
					}
				}
				break;
			case 4:
				//digit or next coordinate x
				if(digit) {
					// A new number after x,y with no comma starts the next tuple, and the pending
					// point gets z 0.0. For example, "1,2 3,4,5" yields (1,2,0) and (3,4,5).
					state=1;
					tmp=c;
					res.add(new Coord3dDouble(dx,dy,0.0));
				} else if(comma) {
					state=5;
				} else {
					//ignore
				}
				break;
			case 5: //waiting for z
				if(!digit) {
					break;
				}
				state=6;
				//fall through: the first z digit may be the last character
			case 6: //in z
				if(digit) {
					tmp+=c;
				}
				// A z value ends at the first non-digit or at the end of the text, and the point
				// is emitted there.
				if(digit && !last) {
					//ignore
				} else {
					dz=Numbers.getDouble(tmp, 0.0);
					tmp="";
					state=0;
					res.add(new Coord3dDouble(dx,dy,dz));
				}
				break;
			}
		}
		// A final x,y tuple (the altitude is optional) ends with the text.
		if(state==3) dy=Numbers.getDouble(tmp, 0.0);
		if(state==3 || state==4) res.add(new Coord3dDouble(dx,dy,0.0));
		return res.toArray(new Coordinate[0]);
	}
}
