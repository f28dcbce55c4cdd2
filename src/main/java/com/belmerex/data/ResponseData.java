/*
 * Plain data holder for one nested response: a top-level count, a flat list of Entry items and one
 * Section. The Section holds lists of Summary, Record and Group, and each Group holds its own list
 * of Detail. Every class is a mutable bean with private fields, getters and setters, and no logic.
 * Until a setter runs, fields keep Java defaults: 0 for int, null for lists, strings and Double.
 * The nested classes are inner, not static, so each instance needs an enclosing one; a Section is
 * made as response.new Section(), and a Detail needs a Group.
 */
package com.belmerex.data;

import java.util.List;

public class ResponseData {
	/**
	 * Set on its own; nothing here checks that it matches the size of items.
	 */
	private int count;
	/**
	 * Null until setItems runs; the setter stores the given list reference, so later changes to
	 * that list show through getItems.
	 */
	private List<Entry> items;
	private Section section;

	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	
	public List<Entry> getItems() {
		return items;
	}

	public void setItems(List<Entry> items) {
		this.items = items;
	}

	public Section getSection() {
		return section;
	}
	public void setSection(Section section) {
		this.section = section;
	}


	/**
	 * section中的元素
	 *
	 */
	public class Section {
		/**
		 * The three lists are independent and each is null until its setter is called.
		 */
		private List<Summary> summaries;
		private List<Record> records;
		private List<Group> groups;

		public List<Record> getRecords() {
			return records;
		}
		public void setRecords(List<Record> records) {
			this.records = records;
		}
		public List<Group> getGroups() {
			return groups;
		}
		public void setGroups(List<Group> groups) {
			this.groups = groups;
		}
		public List<Summary> getSummaries() {
			return summaries;
		}
		public void setSummaries(List<Summary> summaries) {
			this.summaries = summaries;
		}

		/**
		 * summary中的元素
		 *
		 */
		public class Summary {
			private int count;
			private String label;
			/**
			 * A boxed Double, so an unset total reads back as null, unlike count which reads 0;
			 * unboxing a null total into a double throws NullPointerException.
			 */
			private Double total;

			public int getCount() {
				return count;
			}

			public void setCount(int count) {
				this.count = count;
			}

			public String getLabel() {
				return label;
			}

			public void setLabel(String label) {
				this.label = label;
			}

			public Double getTotal() {
				return total;
			}

			public void setTotal(Double total) {
				this.total = total;
			}

		}// Summaries
		/**
		 * group中的元素
		 *
		 */
		public class Group {
			private int index;
			/**
			 * Weight is boxed and may be null, while index falls back to 0 when unset.
			 */
			private Double weight;
			private List<Detail> details;

			public int getIndex() {
				return index;
			}

			public void setIndex(int index) {
				this.index = index;
			}

			public Double getWeight() {
				return weight;
			}

			public void setWeight(Double weight) {
				this.weight = weight;
			}

			public List<Detail> getDetails() {
				return details;
			}

			public void setDetails(List<Detail> details) {
				this.details = details;
			}

			/**
			 * 详情中的元素
			 *
			 */
			public class Detail {
				private String title;
				private String subtitle;
				private String address;
				/**
				 * Price is boxed like the other amounts, so callers must allow for null.
				 */
				private Double price;

				public String getTitle() {
					return title;
				}

				public void setTitle(String title) {
					this.title = title;
				}

				public String getSubtitle() {
					return subtitle;
				}

				public void setSubtitle(String subtitle) {
					this.subtitle = subtitle;
				}

				public String getAddress() {
					return address;
				}

				public void setAddress(String address) {
					this.address = address;
				}

				public Double getPrice() {
					return price;
				}

				public void setPrice(Double price) {
					this.price = price;
				}

			}// Detail

		}// Group

		/**
		 * records中的元素
		 *
		 */
		public class Record {
			private int number;
			private String name;
			private String content;
			/**
			 * Amount and discount are boxed Doubles, so a missing value stays null rather than
			 * becoming 0.
			 */
			private Double amount;
			private Double discount;
			public int getNumber() {
				return number;
			}
			public void setNumber(int number) {
				this.number = number;
			}
			public String getName() {
				return name;
			}
			public void setName(String name) {
				this.name = name;
			}
			public String getContent() {
				return content;
			}
			public void setContent(String content) {
				this.content = content;
			}
			public Double getAmount() {
				return amount;
			}
			public void setAmount(Double amount) {
				this.amount = amount;
			}
			public Double getDiscount() {
				return discount;
			}
			public void setDiscount(Double discount) {
				this.discount = discount;
			}
		}// Record
	}


	/**
	 * items中的元素
	 *
	 */
	public class Entry {
		/**
		 * Holds only a number and a label; number starts at 0 and label at null.
		 */
		private int number;
		private String label;
		public int getNumber() {
			return number;
		}
		public void setNumber(int number) {
			this.number = number;
		}
		public String getLabel() {
			return label;
		}
		public void setLabel(String label) {
			this.label = label;
		}
	}

}
